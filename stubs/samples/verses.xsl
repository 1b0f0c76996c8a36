<?xml version="1.0" encoding="UTF-8"?>
<!-- Lists every verse of a bible/testament/book/chapter/verse document as "Book chapter:verse text". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="text"/>
<xsl:template match="/">
<xsl:for-each select="//verse">
<xsl:value-of select="concat(../../@title, ' ', ../@number, ':', @number, ' ', ., '&#10;')"/>
</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
