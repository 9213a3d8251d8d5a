/*
 * Jackson-mapped record of one translation unit: numeric id, primary file name, size and hash,
 * language, and whether ASTs were produced. Unknown JSON properties are skipped when reading and
 * null fields are left out when writing. Equality and hashing both cover all six fields, so they
 * stay consistent with each other.
 */
package com.drarinex.caas.common.emit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TranslationUnit {

    @JsonProperty
    private int id;
    @JsonProperty
    private String primaryFilename;
    @JsonProperty
    private long primaryFileSizeInBytes;
    @JsonProperty
    private String primaryFileHash;
    @JsonProperty
    private String language;
    @JsonProperty
    private boolean hasASTs;

    /**
     * Used by Jackson, which then sets the annotated fields. Until that happens the id and size
     * are 0, hasASTs is false and the strings are null.
     */
    protected TranslationUnit() {

    }

    public TranslationUnit(int id, String primaryFileName, long primaryFileSizeInBytes, String primaryFileHash, String language, boolean hasASTs) {
        this.id = id;
        this.primaryFilename = primaryFileName;
        this.primaryFileSizeInBytes = primaryFileSizeInBytes;
        this.primaryFileHash = primaryFileHash;
        this.language = language;
        this.hasASTs = hasASTs;
    }

    public int getId() {
        return id;
    }

    public String getPrimaryFilename() {
        return primaryFilename;
    }

    public long getPrimaryFileSizeInBytes() {
        return primaryFileSizeInBytes;
    }

    public String getPrimaryFileHash() {
        return primaryFileHash;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * TranslationUnitList treats this flag as the outcome of a unit: true is counted as
     * successful, false as failed.
     */
    public boolean isHasASTs() {
        return hasASTs;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A boolean contributes 1231 for true and 1237 for false, the same constants
        // Boolean.hashCode uses.
        result = prime * result + (hasASTs ? 1231 : 1237);
        result = prime * result + id;
        result = prime * result + ((language == null) ? 0 : language.hashCode());
        result = prime * result + ((primaryFileHash == null) ? 0 : primaryFileHash.hashCode());
        result = prime * result + ((primaryFilename == null) ? 0 : primaryFilename.hashCode());
        // Folds the 64-bit size into 32 bits by XOR-ing its high and low halves. For example,
        // 4294967297 has high half 1 and low half 1, so it contributes 0.
        result = prime * result + (int) (primaryFileSizeInBytes ^ (primaryFileSizeInBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so an instance of a subclass never equals a plain
        // TranslationUnit, even when all fields match.
        if (getClass() != obj.getClass())
            return false;
        TranslationUnit other = (TranslationUnit) obj;
        if (hasASTs != other.hasASTs)
            return false;
        if (id != other.id)
            return false;
        // Null-safe string comparisons: two nulls count as equal, while null against a value does
        // not.
        if (language == null) {
            if (other.language != null)
                return false;
        } else if (!language.equals(other.language))
            return false;
        if (primaryFileHash == null) {
            if (other.primaryFileHash != null)
                return false;
        } else if (!primaryFileHash.equals(other.primaryFileHash))
            return false;
        if (primaryFilename == null) {
            if (other.primaryFilename != null)
                return false;
        } else if (!primaryFilename.equals(other.primaryFilename))
            return false;
        if (primaryFileSizeInBytes != other.primaryFileSizeInBytes)
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "TranslationUnit [id=" + id + ", primaryFilename=" + primaryFilename + ", primaryFileSizeInBytes="
                + primaryFileSizeInBytes + ", primaryFileHash=" + primaryFileHash + ", language=" + language
                + ", hasASTs=" + hasASTs + "]";
    }
}
