package app.ble

data class ParseResult(val frame: Frame? = null, val error: ParseError? = null) {
    /**
     * Logs show this type as AssemblyResult, not ParseResult.
     */
    override fun toString(): String = "AssemblyResult(frame=$frame, error=$error)"
}
