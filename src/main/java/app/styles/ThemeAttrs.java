package app.styles;

// Attribute resource IDs of a styleable array
public abstract class ThemeAttrs
{
	/**
	 * Attributes are looked up by their position in this array, so order matters.
	 */
	public static final int[] attributeIds = new int[] 
	{
		16842948,
		16842987,
		16842993,
		2130903510,
		2130903511,
		2130903512,
		2130903513,
		2130903514,
		2130903669,
		2130903994,
		2130904051,
		2130904062
	};
}
