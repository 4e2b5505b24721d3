// Stand-in for the map library's image loader (outside code that can't be had): reads an image
// file relative to the working directory.
package com.velvorix.rdf_psf_lite.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageLoader
{
	public static BufferedImage readImage(String path) throws IOException
	{
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null)
			throw new IOException("Cannot read image " + path);
		return image;
	}
}
