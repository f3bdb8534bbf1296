/*
 * Turns a JSON resource reply into immutable objects: fromJson reads the top-level id, type and
 * encode and passes the "data" object to ResourceData.fromJson, which builds one ResourceZip for
 * each object in its "zips" array. Every field is read with an opt call and a default, so missing
 * or mistyped keys never throw. Only text that is not a valid JSON object makes fromJson throw
 * JSONException. Callers then read the values through getters, and getFullDownloadUrl is a
 * shortcut to the first zip's url.
 */
package com.mirotro.sdk.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceResponse {
    private final ResourceData data;
    private final int encode;
    private final int id;
    private final int type;

    public ResourceResponse(int id, int type, int encode, ResourceData data) {
        this.id = id;
        this.type = type;
        this.encode = encode;
        this.data = data;
    }

    /**
     * The defaults are id 1, type 1 and encode 0. When "data" is absent or is not an object,
     * optJSONObject yields null and ResourceData.fromJson returns null, so getData() can be null
     * and callers must check for it.
     */
    public static ResourceResponse fromJson(String jsonString) throws JSONException {
        JSONObject json = new JSONObject(jsonString);

        return new ResourceResponse(
                json.optInt("id", 1),
                json.optInt("type", 1),
                json.optInt("encode", 0),
                ResourceData.fromJson(json.optJSONObject("data"))
        );
    }

    public ResourceData getData() {
        return data;
    }

    public int getEncode() {
        return encode;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public static class ResourceData {
        private final boolean waiting;
        private final int resourceVersion;
        /**
         * When the list comes from fromJson it is a non-null ArrayList, possibly empty. The public
         * constructor stores whatever list it is given, including null.
         */
        private final List<ResourceZip> zips;

        public ResourceData(boolean waiting, int resourceVersion, List<ResourceZip> zips) {
            this.waiting = waiting;
            this.resourceVersion = resourceVersion;
            this.zips = zips;
        }

        public static ResourceData fromJson(JSONObject json) {
            if (json == null) return null;

            List<ResourceZip> zips = new ArrayList<>();
            JSONArray zipsArray = json.optJSONArray("zips");
            if (zipsArray != null) {
                for (int i = 0; i < zipsArray.length(); i++) {
                    // Entries that are not objects, such as numbers or strings, give null here and
                    // are skipped. An array of [{...}, 5, {...}] therefore yields two zips, and
                    // indexes in the list can differ from indexes in the JSON array.
                    JSONObject zipJson = zipsArray.optJSONObject(i);
                    if (zipJson != null) {
                        zips.add(ResourceZip.fromJson(zipJson));
                    }
                }
            }

            return new ResourceData(
                    json.optBoolean("waiting", false),
                    json.optInt("resVersion", 0),
                    zips
            );
        }

        /**
         * Only the first zip is consulted. A null or empty list gives "", and so does a first zip
         * with no "url" key, so an empty result does not tell these cases apart.
         */
        public String getFullDownloadUrl() {
            if (zips != null && !zips.isEmpty()) {
                return zips.get(0).getUrl();
            }
            return "";
        }

        public int getResourceVersion() {
            return resourceVersion;
        }

        public List<ResourceZip> getZips() {
            return zips;
        }

        public boolean isWaiting() {
            return waiting;
        }
    }

    public static class ResourceZip {
        private final String hash;
        private final int size;
        private final String type;
        private final String url;

        /**
         * The parameter order is url, hash, size, type, which differs from the order the fields
         * are declared in.
         */
        public ResourceZip(String url, String hash, int size, String type) {
            this.url = url;
            this.hash = hash;
            this.size = size;
            this.type = type;
        }

        public static ResourceZip fromJson(JSONObject json) {
            // This returns null only for a null argument. ResourceData.fromJson already filters
            // out nulls, so zips built there are never null. Missing strings become "" and a
            // missing size becomes 0.
            if (json == null) return null;

            return new ResourceZip(
                    json.optString("url", ""),
                    json.optString("hash", ""),
                    json.optInt("size", 0),
                    json.optString("type", "")
            );
        }

        public String getHash() {
            return hash;
        }

        public int getSize() {
            return size;
        }

        public String getType() {
            return type;
        }

        public String getUrl() {
            return url;
        }
    }
}
