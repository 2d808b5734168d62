/*
 * A mutable holder for one string value that starts out empty.
 */
package app.metadata;

public class StringHolder
{
  public String value = "";
}
