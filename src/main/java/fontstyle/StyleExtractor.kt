package fontstyle

/** How a font's weight and italic flag are read; kind selects the font type it reads. */
class StyleExtractor(val kind: Int)
