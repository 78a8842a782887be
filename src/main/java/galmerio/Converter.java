/*
 * One-method contract that turns a SourceData into a ConvertedData.
 */
package galmerio;

public interface Converter {

	ConvertedData convert(SourceData in);

}
