/*
 * Names a region selection as a parent region with an optional child city. It is built either from
 * raw codes and names or from route Region and City objects, which are checked for membership.
 */
package app.ble;

import app.route.City;
import app.route.Region;

public final class RegionLabel {
    public String childCode;
    public String childName;
    public final String parentCode;
    public final String parentName;

    public RegionLabel(String parentCode, String parentName, String childCode, String childName) {
        this.parentCode = parentCode;
        this.parentName = parentName;
        this.childCode = childCode;
        this.childName = childName;
    }

    /**
     * Returns the parent name alone when there is no child and the child name when both names are
     * equal; otherwise parent A and child B give "A · B".
     */
    public String displayName() {
        String str = this.parentName;
        String str2 = this.childName;
        if (str2 == null) {
            return str;
        }
        if (str.equals(str2)) {
            return str2;
        }
        return str + " · " + str2;
    }

    public RegionLabel(String parentCode, String parentName) {
        this(parentCode, parentName, null, null);
    }

    public RegionLabel(Region region, City city) {
        if (city != null) {
            // Rejects a city that is not listed in the region, or one whose scope is "province". A
            // null city skips this check and leaves both child fields null.
            if (!region.cities.contains(city) || "province".equals(city.scope)) {
                throw new IllegalArgumentException("请选择该省份的城市");
            }
        }
        this.parentCode = region.code;
        this.parentName = region.name;
        this.childCode = city == null ? null : city.code;
        this.childName = city != null ? city.name : null;
    }
}
