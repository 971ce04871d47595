/*
 * Plain holder for a country's number and name; only the name can be read back.
 */
package app.model;

public class Country {
    private Integer number;
    private String name;

    public String getName() {
        return this.name;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public void setName(String name) {
        this.name = name;
    }
}
