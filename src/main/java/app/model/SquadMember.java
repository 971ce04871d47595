/*
 * Wraps one Parse squad record as a serializable value with name, position and shirt number. A
 * shared comparator orders members by that number read as an integer.
 */
package app.model;

import com.parse.ParseObject;

import java.io.Serializable;
import java.util.Comparator;

public class SquadMember implements Serializable {
    private String name;
    private String objectId;

    private String position;
    private String playerNumber;

    public SquadMember(ParseObject object) {
        objectId = object.getObjectId();
        name = object.getString("name");

        if (object.has("position")) {
            if (object.get("position") != null) {
                position = object.getString("position");
            }
        }

        if (object.has("player_number")) {
            if (object.get("player_number") != null) {
                playerNumber = object.getString("player_number");
            }
        }
    }

    // Comparator to sort the player list on the bases of numbers assigned to them
    public static Comparator numberComparator = new Comparator() {

        // Each number is trimmed and parsed; null, blank or non-numeric text counts as 0, so such
        // members sort before anyone with a positive number.
        private int compareNumbers(SquadMember member1, SquadMember member2) {

            int number1 = 0;
            int number2 = 0;

            if (member1.getPlayerNumber() != null && !member1.getPlayerNumber().trim().equals("")) {
                try {
                    number1 = Integer.parseInt(member1.getPlayerNumber().trim());
                } catch (NumberFormatException e) {
                    // not a plain number: sorted like a player without one
                }
            }

            if (member2.getPlayerNumber() != null && !member2.getPlayerNumber().trim().equals("")) {
                try {
                    number2 = Integer.parseInt(member2.getPlayerNumber().trim());
                } catch (NumberFormatException e) {
                    // not a plain number: sorted like a player without one
                }
            }

            // The difference gives ascending order: for "7" and "12" it returns 7 - 12 = -5, so 7
            // comes first, and two members both counted as 0 compare equal.
            return (number1 - number2);
        }

        @Override
        public int compare(Object o1, Object o2) {
            // The raw Comparator takes Object, so each argument is cast, and an element that is
            // not a SquadMember throws ClassCastException.
            return compareNumbers((SquadMember) o1, (SquadMember) o2);
        }
    };

    public String getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public String getPlayerNumber() {
        return playerNumber;
    }

    public String getPosition() {
        return position;
    }
}
