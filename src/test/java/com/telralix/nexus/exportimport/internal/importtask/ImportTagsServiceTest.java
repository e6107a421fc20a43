/*
 * Checks that importing an exported_tags.txt file creates the tags that do not exist and leaves
 * existing ones as they are, using an in-memory TagService.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.google.common.collect.Iterables;
import com.telralix.nexus.exportimport.ObjectMapperProvider;
import com.telralix.nexus.tags.TagStore;
import com.telralix.nexus.tags.datastore.ComponentTagStoreManager;
import com.telralix.nexus.tags.service.TagService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ImportTagsServiceTest
{
  @Test
  void createsExportedTagsThatDoNotExistAndKeepsExistingOnes(@TempDir final Path nexus) throws IOException {
    TagService tags = new TagService(new TagStore(), new ComponentTagStoreManager());
    // Release already exists with stage=prod, so the file's stage=test must not replace it.
    tags.create("release", Map.of("stage", "prod"));
    // Nightly's built value carries a prefix that the import is expected to turn into a Date, as
    // the second assert shows.
    Files.writeString(nexus.resolve("exported_tags.txt"), "[{\"name\":\"release\",\"attributes\":{\"stage\":\"test\"}},"
        + "{\"name\":\"nightly\",\"attributes\":{\"built\":\"nxrm-date-2021-03-04T05:06:07.000+0000\"}}]");
    ImportTagsService service = new ImportTagsService(tags, new ObjectMapperProvider());

    service.importTags(nexus.toFile());
    // A directory without a tags file is expected to be a no-op; an exception here would fail the
    // test.
    service.importTags(nexus.resolve("absent").toFile());

    assertEquals(Map.of("stage", "prod"), tags.get("release").attributes());
    assertEquals(Map.of("built", Date.from(Instant.parse("2021-03-04T05:06:07Z"))), tags.get("nightly").attributes());
    // Two tags means release was not added a second time.
    assertEquals(2, Iterables.size(tags.list()));
  }
}
