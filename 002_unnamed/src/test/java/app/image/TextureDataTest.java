package app.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import resource.ImageResource.AcceptedMode;
import resource.StreamDescriptor;
import resource.StreamResource;
import resource.TextureDescriptor;

class TextureDataTest
{
  @Test
  void keysTheSameTextureAsTheDescriptorOfItsSourceAndMode()
  {
    StreamDescriptor<Path> source = new StreamDescriptor<>(StreamResource.Source.GENERIC, Path.of("pano.jpg"));
    TextureData data = TextureData.of(source, AcceptedMode.GRAY);

    assertEquals(TextureDescriptor.create(source, AcceptedMode.GRAY), data);
    assertEquals(TextureDescriptor.create(source, AcceptedMode.GRAY).hashCode(), data.hashCode());
    assertNotEquals(TextureDescriptor.create(source, AcceptedMode.COLOR), data);
  }
}
