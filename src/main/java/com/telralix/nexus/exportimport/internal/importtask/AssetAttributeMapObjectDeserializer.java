/*
 * Deserializes untyped JSON values in asset attribute maps. Any string that the configured
 * SimpleDateFormat pattern can parse becomes a java.util.Date. Unparseable strings and all
 * non-string tokens fall back to Jackson's default untyped handling.
 */
package com.telralix.nexus.exportimport.internal.importtask;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.UntypedObjectDeserializer;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AssetAttributeMapObjectDeserializer
    extends UntypedObjectDeserializer
{
  private static final long serialVersionUID = 1L;

  private final SimpleDateFormat format;

  public AssetAttributeMapObjectDeserializer(final String format) {
    // Null list and map deserializers keep the base class's default handling for nested values.
    super(null, null);
    this.format = new SimpleDateFormat(format);
  }

  @Override
  public Object deserialize(final JsonParser parser, final DeserializationContext context) throws IOException {
    if (parser.getCurrentTokenId() == JsonToken.VALUE_STRING.id()) {
      try {
        return format.parse(parser.getText());
      }
      catch (ParseException e) {
        return super.deserialize(parser, context);
      }
    }
    return super.deserialize(parser, context);
  }
}
