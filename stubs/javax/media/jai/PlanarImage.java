// Stand-in for Java Advanced Imaging's PlanarImage (not served): only what ImageUtil calls. An
// image of this stand-in has no sinks and no sources, as JAI answers with null for none.
package javax.media.jai;

import java.util.Vector;

public class PlanarImage
{
	public Vector getSinks()
	{
		return null;
	}

	public Vector getSources()
	{
		return null;
	}

	public void dispose()
	{
	}
}
