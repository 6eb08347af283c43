/*
 * Plain holder for a ticket number and a duplicate marker, both kept as strings. The results
 * handler fills in the number from a move element.
 */
package imageserver.client;

public class Ticket {
	private String is_duplicate;
	private String ticketNumber;

	public String getIs_duplicate() {
		return is_duplicate;
	}

	public void setIs_duplicate(String is_duplicate) {
		this.is_duplicate = is_duplicate;
	}

	public String getTicketNumber() {
		return ticketNumber;
	}

	public void setTicketNumber(String ticket) {
		this.ticketNumber = ticket;
	}
}
