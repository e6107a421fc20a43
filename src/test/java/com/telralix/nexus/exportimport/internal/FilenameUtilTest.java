/*
 * Checks that assetNameToFilePath replaces each of the characters < > : " \ | ? * with an &#
 * number form while keeping slashes, and that filePathToAssetName restores the exact name.
 */
package com.telralix.nexus.exportimport.internal;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FilenameUtilTest
{
  @Test
  void encodedPathHoldsNoReservedCharacterAndDecodesBack() {
    FilenameUtil util = new FilenameUtil();
    String name = "/dir/a<b>c:d\"e\\f|g?h*i.txt";

    String path = util.assetNameToFilePath(name);

    assertEquals("/dir/a&#60b&#62c&#58d&#34e&#92f&#124g&#63h&#42i.txt", path);
    assertEquals(name, util.filePathToAssetName(path));
  }
}
