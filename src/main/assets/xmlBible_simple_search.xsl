<?xml version="1.0" encoding="UTF-8"?>
<!-- The verses of XMLBIBLE_ENG_KJV.xml that hold a word, in any case. BibleUtils.genTemplate2 fills in the word and the css. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="no"/>
  <xsl:variable name="upper" select="'ABCDEFGHIJKLMNOPQRSTUVWXYZ'"/>
  <xsl:variable name="lower" select="'abcdefghijklmnopqrstuvwxyz'"/>
  <xsl:variable name="term1">##searchpar##</xsl:variable>
  <xsl:variable name="t1" select="translate($term1, $upper, $lower)"/>
  <xsl:template match="/">
    <xsl:variable name="found" select="bible/testament/book/chapter/verse[contains(translate(., $upper, $lower), $t1)]"/>
    <html><head><style type="text/css">#MYSTYLESHEET#</style></head><body>
      <h3><xsl:value-of select="concat('Verses with ', $t1, ': ', count($found))"/></h3>
      <xsl:for-each select="$found">
        <p><b><xsl:value-of select="concat(../../@title, ' ', ../@number, ':', @number)"/></b><xsl:text> </xsl:text><xsl:value-of select="."/></p>
      </xsl:for-each>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
