package fontcompat

/** One font of a family: its weight (100..900) and whether it is italic. */
class FontEntry(val weight: Int, val italic: Boolean)
