package com.telralix.nexus.exportimport.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import jakarta.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Handle encoding filenames into filepaths that can be set in the filesystem and turn those file paths
 * back into assetName format so unencoded asset names can be imported back into Nexus
 */
@ConditionalOnEdition(pro = true)
@Component
@Singleton
public class FilenameUtil
{
  /**
   * Maps each character that is not allowed in file names to a token. Tokens have no trailing ';'.
   * No token contains a mapped character or another token, so HashMap iteration order does not
   * change the result.
   */
  private final Map<String, String> charMap = new HashMap<>();

  public FilenameUtil() {
    charMap.put("<", "&#60");
    charMap.put(">", "&#62");
    charMap.put(":", "&#58");
    charMap.put("\"", "&#34");
    charMap.put("\\", "&#92");
    charMap.put("|", "&#124");
    charMap.put("?", "&#63");
    charMap.put("*", "&#42");
  }

  /**
   * For example, "a:b?c" becomes "a&#58b&#63c".
   */
  public String assetNameToFilePath(final String assetName) {

    String assetFilename = assetName;

    for (Map.Entry<String, String> entry : charMap.entrySet()) {
      assetFilename = assetFilename.replace(entry.getKey(), entry.getValue());
    }

    return assetFilename;
  }

  /**
   * Any token text already present in the path is also turned back into its character, so "&#58"
   * becomes ":".
   */
  public String filePathToAssetName(final String filePath) {
    String assetFilename = filePath;

    for (Map.Entry<String, String> entry : charMap.entrySet()) {
      assetFilename = assetFilename.replace(entry.getValue(), entry.getKey());
    }

    return assetFilename;
  }
}
