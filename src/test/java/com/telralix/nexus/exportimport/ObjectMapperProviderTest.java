/*
 * Round-trips an AssetFileAttributes through the provider's mapper. Typed Date fields are written
 * as prefixed text and read back as dates, and Dates nested in untyped maps and lists also come
 * back as Date. All other values keep their types, and an unknown property is ignored on read.
 */
package com.telralix.nexus.exportimport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.nexus.exportimport.model.AssetFileAttributes;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ObjectMapperProviderTest
{
  @Test
  void datesRoundTripAsTypedFieldsAndAsUntypedMapValues() throws Exception {
    ObjectMapper mapper = new ObjectMapperProvider().get();
    Date created = new Date(1500000000123L);
    Date modified = new Date(1400000000000L);
    AssetFileAttributes written = new AssetFileAttributes();
    written.setCreatedTimestamp(created);
    // The note value starts with the date prefix but is not a date, so it must come back as the
    // same string.
    written.setAssetAttributes(Map.of("content", Map.of("last_modified", modified), "dates", List.of(created),
        "note", "nxrm-date-unknown", "size", 5));

    String json = mapper.writeValueAsString(written);
    // Splices an unknown addedLater field in front of the written object's first field.
    AssetFileAttributes read = mapper.readValue("{\"addedLater\":1," + json.substring(1), AssetFileAttributes.class);

    assertTrue(json.contains("\"createdTimestamp\":\"nxrm-date-2017-07-14T02:40:00.123"), json);
    assertEquals(created, read.getCreatedTimestamp());
    assertEquals(Map.of("content", Map.of("last_modified", modified), "dates", List.of(created),
        "note", "nxrm-date-unknown", "size", 5), read.getAssetAttributes());
  }
}
