package com.StarMicronics.jasura;

/**
 * Only visible in this package; fields are set directly by its users.
 */
class SimpleImageStructure {
   //! Height of the image to be printed.
   public int height;
   
   //! Width of the image to be printed.
   public int width;
   
   //! the image data in bytes can be used internally only.
   public byte[] imageData;
}
