/**
 * Mutable pair of int coordinates; set copies another point's values into this one.
 */
final class Point
{
  int x;
  int y;

  final void set(Point other)
  {
    this.x = other.x;
    this.y = other.y;
  }

  Point(int initX, int initY) {
    this.x = initX;
    this.y = initY;
  }

  Point() {
  }
}
