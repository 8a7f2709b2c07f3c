/*
 * Immutable holder of one fill's settings: shape, fill rule, color, opacity, start and end points
 * and tangents, name and hidden flag. As a ContentFactory it turns these settings into a
 * FillContent for a given draw context, transform and options.
 */
package unnamed;

import android.graphics.Path;

public class FillShapeContent implements ContentFactory {
  public final Path.FillType fillType;
  public final ShapeData shape;
  public final ColorKeyframes color;
  public final OpacityKeyframes opacity;
  public final PointKeyframes startPoint;
  public final PointKeyframes endPoint;
  public final String name;
  /**
   * startTangent and endTangent have no getters and are read through these public fields.
   */
  public final TangentKeyframes startTangent;
  public final TangentKeyframes endTangent;
  public final boolean hidden;

  /**
   * The name comes first here but is assigned last; references are stored as given, with no null
   * checks.
   */
  public FillShapeContent(String name, ShapeData shape, Path.FillType fillType, ColorKeyframes color,
      OpacityKeyframes opacity, PointKeyframes startPoint, PointKeyframes endPoint, TangentKeyframes startTangent, TangentKeyframes endTangent, boolean hidden) {
    this.shape = shape;
    this.fillType = fillType;
    this.color = color;
    this.opacity = opacity;
    this.startPoint = startPoint;
    this.endPoint = endPoint;
    this.name = name;
    this.startTangent = startTangent;
    this.endTangent = endTangent;
    this.hidden = hidden;
  }

  public PointKeyframes getEndPoint() {
    return endPoint;
  }

  public Path.FillType getFillType() {
    return fillType;
  }

  public ColorKeyframes getColor() {
    return color;
  }

  public ShapeData getShape() {
    return shape;
  }

  public String getName() {
    return name;
  }

  public OpacityKeyframes getOpacity() {
    return opacity;
  }

  public PointKeyframes getStartPoint() {
    return startPoint;
  }

  @Override
  public Content createContent(DrawContext context, ContentTransform transform, ContentOptions options) {
    // Each call builds a new FillContent with this object passed in as its definition, so one
    // definition can back several contents.
    return new FillContent(context, transform, options, this);
  }

  public boolean isHidden() {
    return hidden;
  }
}
