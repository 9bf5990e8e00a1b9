/*
 * Acts as a Jetty WebSocket endpoint that answers JSON requests with fixed vehicle data. Each text
 * frame is read as a generic Message to get its type: a connection confirmation gets no reply, a
 * license-plate lookup gets one fixed vehicle carrying the requested plate, and any other type or
 * any parse failure gets an error reply. Replies go out through the session the adapter stores on
 * connect. A latch counted down on close lets a caller block in awaitClosure until the connection
 * ends.
 */
package tests.websocket.client;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.ittecture.dmsserver.websocket.core.Message;
import de.ittecture.dmsserver.websocket.core.MessageType;
import de.ittecture.dmsserver.websocket.vehicle.CustomerMessage;
import de.ittecture.dmsserver.websocket.vehicle.GetVehiclesByLicensePlateMessage;
import de.ittecture.dmsserver.websocket.vehicle.Salutation;
import de.ittecture.dmsserver.websocket.vehicle.VehicleMessage;
import de.ittecture.dmsserver.websocket.vehicle.VehiclesErrorMessage;
import de.ittecture.dmsserver.websocket.vehicle.VehiclesFoundMessage;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventEndpoint extends WebSocketAdapter {
	private static final Logger LOG = LoggerFactory.getLogger(EventEndpoint.class);
	/**
	 * A count of one means the first close releases every waiter, and later countDown calls have
	 * no effect.
	 */
	private final CountDownLatch closureLatch = new CountDownLatch(1);

	@Override
	public void onWebSocketConnect(Session sess) {
		System.out.println("CONNECT " + sess);
		// The superclass call stores the session that getSession later returns when
		// onWebSocketText sends its reply.
		super.onWebSocketConnect(sess);
		LOG.debug("Endpoint connected: " + sess);
	}

	@Override
	public void onWebSocketText(String message) {
		System.out.println("onWebSocketText " + message);
		
		Message response = null;
		
		ObjectMapper objectMapper = new ObjectMapper();
		
		try {
			Message msg = objectMapper.readValue(message, Message.class);
		
			System.out.println(msg.getType());
		
			switch(msg.getType()) {
			case CONFIRM_CONNECTION:
				// just ignore, no reply is sent
				return;
			case GET_VEHICLE_BY_LICENSE_PLATE:
				// The raw text is parsed a second time into the concrete request type to reach the
				// license plate.
				GetVehiclesByLicensePlateMessage request = objectMapper.readValue(message, GetVehiclesByLicensePlateMessage.class);
				VehicleMessage v = VehicleMessage.builder()
						.customerMessage(CustomerMessage.builder()
								.city("Musterstadt")
								.email("max.mustermann@mail.example")
								.firstName("Max")
								.lastName("Mustermann")
								.phone("0000 0000-00")
								.salutation(Salutation.MR)
								.streetName("Musterweg")
								.streetNumber("1")
								.zipCode("00000")
								.build())
						.licensePlate(request.getLicensePlate())
						.manufacturerCodeNumber("F")
						.mileageInKM(15748.0)
						.vin("01234567890123456")
						.build();
				response = VehiclesFoundMessage.builder()
						.type(MessageType.VEHICLES_FOUND).vehicleMessages(Arrays.asList(v))
						.build();
				break;
			default:
				response = VehiclesErrorMessage.builder()
						.type(MessageType.VEHICLES_ERROR)
						.errorMessage("Methode nicht implementiert")
						.build();
				break;
			}
		} catch (Exception e) {
			// A null type makes the switch throw a NullPointerException, which also ends here as
			// an error reply.
			response = VehiclesErrorMessage.builder()
					.type(MessageType.VEHICLES_ERROR)
					.errorMessage("Fehler: " + e.getLocalizedMessage())
					.build();			
		}
		
		try {
			StringWriter writer = new StringWriter();
			objectMapper.writeValue(writer, response);
			getSession().getRemote().sendString(writer.toString());
		} catch (Exception e) {
			// A failed send is only printed, so the peer gets no reply for that request.
			e.printStackTrace();
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		System.out.println("CLOSE");
		super.onWebSocketClose(statusCode, reason);
		LOG.debug(String.format("Socket Closed: [%d] %s", statusCode, reason));
		closureLatch.countDown();
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		System.out.println("ERROR");
		super.onWebSocketError(cause);
		cause.printStackTrace(System.err);
	}

	public void awaitClosure() throws InterruptedException {
		LOG.debug("Awaiting closure from remote");
		// Blocks with no timeout, and only onWebSocketClose counts the latch down;
		// onWebSocketError does not.
		closureLatch.await();
	}
}
