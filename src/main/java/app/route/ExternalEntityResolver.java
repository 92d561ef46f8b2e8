/*
 * SAX entity resolver that refuses every external entity by throwing, so any parse that references
 * one fails instead of loading it.
 */
package app.route;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class ExternalEntityResolver implements EntityResolver {
    @Override // org.xml.sax.EntityResolver
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
        throw new SAXException("external_entity_forbidden");
    }
}
