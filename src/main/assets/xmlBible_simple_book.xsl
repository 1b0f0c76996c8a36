<?xml version="1.0" encoding="UTF-8"?>
<!-- A whole book of XMLBIBLE_ENG_KJV.xml. BibleUtils.genTemplate2 fills in the book and css. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" indent="no"/>
  <xsl:variable name="title">##bookTitle##</xsl:variable>
  <xsl:template match="/">
    <xsl:variable name="found" select="bible/testament/book[@title = $title]/chapter"/>
    <html><head><style type="text/css">#MYSTYLESHEET#</style></head><body>
      <h3><xsl:value-of select="$title"/></h3>
      <xsl:for-each select="$found">
        <h4><xsl:value-of select="concat('Chapter ', @number)"/></h4>
        <xsl:for-each select="verse">
          <p><b><xsl:value-of select="@number"/></b><xsl:text> </xsl:text><xsl:value-of select="."/></p>
        </xsl:for-each>
      </xsl:for-each>
      <xsl:if test="not($found)"><p>There is no such book in the KJV Bible.</p></xsl:if>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
