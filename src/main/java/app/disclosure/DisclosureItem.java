/*
 * Seven disclosure fields. DisclosureValidator reads its input array by ordinal, so their order
 * matters.
 */
package app.disclosure;

public enum DisclosureItem {
	OPERATOR,
	WEBSITE_ICP,
	APP_FILING,
	AI_PROVIDER,
	AI_MODEL,
	AI_MODEL_REFERENCE,
	AI_APP_REFERENCE,
}
