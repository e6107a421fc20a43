/*
 * Builds one shared Jackson ObjectMapper for attribute files. It formats dates with a prefixed
 * pattern, ignores unknown JSON properties, and routes values typed as Object through a custom
 * deserializer. That deserializer is given the same pattern.
 */
package com.telralix.nexus.exportimport;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.exportimport.internal.importtask.AssetAttributeMapObjectDeserializer;

import jakarta.inject.Singleton;

import java.text.SimpleDateFormat;

import org.springframework.stereotype.Component;

/**
 * A provider for the ObjectMapper needed for Export and Import
 */
@ConditionalOnEdition(pro = true)
@Singleton
@Component
public class ObjectMapperProvider {
  private final ObjectMapper objectMapper;

  /**
   * The quoted prefix is literal text, so every serialized Date starts with it, and the
   * deserializer can match that marker.
   */
  public static final String DATE_PATTERN = "'nxrm-date-'yyyy-MM-dd'T'HH:mm:ss.SSSZ";

  public ObjectMapperProvider() {
    this.objectMapper = new ObjectMapper();
    objectMapper.setDateFormat(new SimpleDateFormat(DATE_PATTERN));
    // Attribute files that carry fields absent from the model classes still load; those fields are
    // dropped.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    final SimpleModule module = new SimpleModule("DateConverter");
    // Registered for Object.class, so it handles untyped values such as entries of attribute maps,
    // rather than fields with a concrete type.
    module.addDeserializer(Object.class, new AssetAttributeMapObjectDeserializer(DATE_PATTERN));
    objectMapper.registerModule(module);
  }

  public ObjectMapper get() {
    return objectMapper;
  }
}
