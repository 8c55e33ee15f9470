/*
 * Stand-in for the font library's font entry: the weight and style of one font file.
 */
package font;

public class FontEntry {
    public int weight;
    public boolean italic;
}
