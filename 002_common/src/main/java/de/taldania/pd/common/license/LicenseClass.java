package de.taldania.pd.common.license;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Content of a licence file: named values such as PRODUCT, HOLDER, CREATOR and ENDDATE. Holds
 * java.* types only, the classes that LicenceService accepts when it reads a licence.
 */
public class LicenseClass implements Serializable {
    private static final long serialVersionUID = 1L;

    private final HashMap<String, Object> values;

    public LicenseClass(Map<String, ?> values) {
        this.values = new HashMap<>(values);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public Map<String, ?> getValues() {
        return values;
    }
}
