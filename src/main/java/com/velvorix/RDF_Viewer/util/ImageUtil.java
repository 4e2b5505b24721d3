package com.velvorix.RDF_Viewer.util;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.imageio.stream.ImageInputStream;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

/**Provides functionality for image manipulation and processing.
 * @category Images
 */
public class ImageUtil {
	private ImageUtil()
	{} //don't instantiate

	/**
	 * 
	 * This method disposes the image together with its sinks and sources
	 * and closes the image input streams among its parameters.
	 * 
	 * @param image image which should be recursively disposed
	 */
	public static void disposePlanarImageChain( PlanarImage image) {
		disposePlanarImageChain(image, new HashSet<PlanarImage>());
	}

	/**
	 * A sink lists this image among its sources again, so each image of the chain is walked
	 * once.
	 * 
	 * @param visited images of the chain already walked
	 */
	private static void disposePlanarImageChain( PlanarImage image, Set<PlanarImage> visited) {
		// A null image, or one already walked, ends the recursion.
		if (image == null || !visited.add(image)) {
			return;
		}

		// Sinks are handled first and recursively, so every image fed by this one is disposed
		// before it. A BufferedImage has no dispose and is only flushed.
		Vector sinks = image.getSinks();
		if (sinks != null) {
			Iterator iter = sinks.iterator();
			while (iter.hasNext()) {
				Object sink = iter.next();
				if (sink instanceof PlanarImage) {
					disposePlanarImageChain((PlanarImage) sink, visited);
				} else if (sink instanceof BufferedImage) {
					((BufferedImage) sink).flush();
				}
			}
		}
		// This image is disposed before its sources are walked; getSources is still read after
		// dispose.
		image.dispose();
		Vector sources = image.getSources();
		if (sources != null) {
			Iterator iter = sources.iterator();
			while (iter.hasNext()) {
				Object obj = iter.next();
				if (obj instanceof PlanarImage) {
					disposePlanarImageChain((PlanarImage) obj, visited);
				} else if (obj instanceof BufferedImage) {
					((BufferedImage) obj).flush();
				}
			}
		}

		// Operation parameters can hold open input streams, which are closed here.
		if (image instanceof RenderedOp) {
			RenderedOp op = (RenderedOp) image;
			// get all parameters
			List<Object> params = op.getParameterBlock().getParameters();
			for (Object obj : params) {
				// close the parameter if it is an ImageInputStream
				if (obj instanceof ImageInputStream) {
					// The empty try-with-resources only closes the stream, and close failures are
					// ignored.
					try (ImageInputStream iis = (ImageInputStream) obj) {
					} catch (IOException e) {
						
					}
				}
			}
		}
	}
}
