/*
 * Lists the two output formats; getIndex gives the position used in saved preferences and in the
 * format spinner, matching the order of getNames.
 */
package app.image.convert;

public enum ImageFormat {
   JPEG,
   PNG;
	
	 public String[] extensions = { "jpg", "png"};

	 public int getIndex() {
	     switch(this) { 
	     case JPEG:
	     default:
	        return 0;
	     case PNG:
	        return 1;
	     }
	   } 
	 
	 public static String[] getNames() { 
		    return new String[] { "JPEG", "PNG" };
	 } 

}
