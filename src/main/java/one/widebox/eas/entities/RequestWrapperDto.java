/*
 * Holds one private api_version string, with no accessors or other members.
 */
package one.widebox.eas.entities;

public class RequestWrapperDto {

    private String api_version;

}
