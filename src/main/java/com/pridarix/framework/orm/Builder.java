/*
 * Converts JSON to and from objects through one shared Jackson ObjectMapper that ignores unknown
 * properties. Each Builder targets exactly one of a Class, a JavaType or a TypeReference, with the
 * other two left null, and createFromJson reads into whichever one is set. Parse, mapping and I/O
 * failures are printed and yield null rather than propagating, so callers must null-check results;
 * generateJson serializes any object with the same mapper and the same null-on-failure rule.
 */
package com.pridarix.framework.orm;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;

public class Builder<T> {
    public static final ObjectMapper mapper = new ObjectMapper();

    protected final Class<T> cls;
    protected final JavaType javaType;
    protected final TypeReference<T> typeRef;

    static {
        // Runs once before any Builder exists, so JSON keys with no matching property are skipped
        // instead of failing deserialization.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public Builder(Class<T> cls) {
        this.cls = cls;
        this.javaType = null;
        this.typeRef = null;
    }

    @SuppressWarnings("unchecked")
    public Builder(JavaType javaType) {
        this.cls = null;
        this.javaType = javaType;
        this.typeRef = null;
    }

    @SuppressWarnings("unchecked")
    public Builder(TypeReference<T> typeRef) {
        this.cls = null;
        this.javaType = null;
        this.typeRef = typeRef;
    }

    /**
     * If the constructor argument was null, all three targets are null and the method returns null
     * without parsing. The two Jackson exceptions subclass IOException, so they must be caught
     * before it.
     */
    @SuppressWarnings("unchecked")
    public T createFromJson(String json) {
        T obj = null;
        try {
            if(cls != null) {
                obj = mapper.readValue(json, cls);
            } else if(javaType != null){
                obj = mapper.readValue(json, javaType);
            } else if(typeRef != null) {
                obj = mapper.readValue(json, typeRef);
            }

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @SuppressWarnings("unchecked")
    public T createFromJson(InputStream io) {
        T obj = null;
        try {
            if(cls != null) {
                obj = mapper.readValue(io, cls);
            } else if(javaType != null){
                obj = mapper.readValue(io, javaType);
            } else if(typeRef != null) {
                obj = mapper.readValue(io, typeRef);
            }

        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Returns null when serialization fails, with the stack trace printed instead of thrown.
     */
    public static <T> String generateJson(T obj) {
        String json = null;
        try {

            json = mapper.writeValueAsString(obj);

        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }
}
