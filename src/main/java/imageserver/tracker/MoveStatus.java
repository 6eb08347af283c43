package imageserver.tracker;

/**
 * This enumeration names the status types of moves.
 */
public enum MoveStatus {

	MOVING("MOV"),
	ERROR("ERR"),
	MOVED("SUC"),
	DUPLICATE("DUP");

    private String statusVal;

    MoveStatus(String statusVal) {
        this.statusVal = statusVal;
    }

    public String getName() {
        return statusVal;
    }
}
