package unnamed

/** Builds the drawing content of a shape's settings. */
interface ContentFactory {
    fun createContent(context: DrawContext, transform: ContentTransform, options: ContentOptions): Content
}

interface Content

/** The drawing content of a filled shape, reading its settings from the shape. */
class FillContent(
    val context: DrawContext,
    val transform: ContentTransform,
    val options: ContentOptions,
    val fill: FillShapeContent,
) : Content

class ShapeData

class ColorKeyframes

class OpacityKeyframes

class PointKeyframes

class TangentKeyframes

class DrawContext

class ContentTransform

class ContentOptions
