/*
 * Stand-in replacement of the ComplexPreferences library, which no registry serves (see README):
 * objects kept as JSON in SharedPreferences.
 */
package br.com.kots.mob.complex.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ComplexPreferences {
    /**
     * Objects are stored by their fields, so that any class reads back as it was written.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public ComplexPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void putObject(String key, Object object) {
        try {
            editor.putString(key, MAPPER.writeValueAsString(object));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Object can't be stored: " + key, e);
        }
    }

    /**
     * @return the stored object, or null when nothing is stored under the key
     * @throws IllegalArgumentException when the stored value doesn't read as the class
     */
    public <T> T getObject(String key, Class<T> clazz) {
        String json = preferences.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException("Stored object doesn't read as " + clazz.getName() + ": " + key, e);
        }
    }

    public void removeObject(String key) {
        editor.remove(key);
    }

    public void commit() {
        editor.commit();
    }
}
