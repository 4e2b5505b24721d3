// Stand-in for Java Advanced Imaging's RenderedOp (not served): an operation node holding its
// parameters.
package javax.media.jai;

import java.awt.image.renderable.ParameterBlock;

public class RenderedOp extends PlanarImage
{
	private final ParameterBlock parameterBlock;

	public RenderedOp(ParameterBlock parameterBlock)
	{
		this.parameterBlock = parameterBlock;
	}

	public ParameterBlock getParameterBlock()
	{
		return parameterBlock;
	}
}
