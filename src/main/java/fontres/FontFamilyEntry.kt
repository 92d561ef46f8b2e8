package fontres

/** A font family declared in resources, as the fonts of the family. */
class FontFamilyEntry(val entries: List<fontcompat.FontEntry>)
