/*
 * Immutable header name and value with content-based equality and a readable toString form.
 */
package app.retry;

import android.text.TextUtils;

public final class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return name;
    }

    public final String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Only exact Header instances compare, and TextUtils.equals lets two null names or two
        // null values match.
        if (obj == null || Header.class != obj.getClass()) return false;
        Header other = (Header) obj;
        return TextUtils.equals(name, other.name) && TextUtils.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Combines both hashes as 31 times the name hash plus the value hash.
        int result = this.name.hashCode();
        return 31 * result + value.hashCode();
    }

    @Override
    public String toString() {
        return "Header[name=" + name + ",value=" + value + "]";
    }
}
