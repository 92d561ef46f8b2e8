/*
 * Orders integer indices by the Double stored at each index using Double.compare. For values [3.0,
 * 1.0, 2.0], indices [0, 1, 2] sort into [1, 2, 0], and NaN values sort last.
 */
package app.route;

import java.util.ArrayList;
import java.util.Comparator;

public final class ValueIndexComparator implements Comparator<Integer> {
                                    public final ArrayList<Double> values;

                                    public ValueIndexComparator(ArrayList<Double> values) {
                                        this.values = values;
                                    }

                                    @Override
                                    public int compare(Integer first, Integer second) {
                                        return Double.compare(values.get(first), values.get(second));
                                    }
                                }
