/*
 * Stores each event as one row of GATEWAY_EVENT keyed by its id, and reads it back. saveEvent
 * writes the id, name, user, state and queue type as columns, plus the whole encoded event.
 * findEventById rebuilds the event from the encoded text alone and reads none of the other
 * columns.
 */
package com.torretix.products.gateway.event.persistance;

import com.torretix.products.gateway.event.GatewayEvent;
import com.torretix.products.gateway.util.LoggerUtil;
import com.torretix.products.util.uuid.Uuid;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Saves each event when its state changes, and reads it back by id.
 */
public class PersistanceListener {
    private static Logger debugLogger = LoggerUtil.getDebugLogger(PersistanceListener.class);

    public void saveEvent(GatewayEvent event) {
        try {
            Connection connection = PersistanceManager.getInstance().getConnection();
            try {
                PreparedStatement statement = connection.prepareStatement(
                        "MERGE INTO GATEWAY_EVENT (EVENT_ID, EVENT_NAME, TRIGGERED_BY_USER, STATE, QUEUE_TYPE, EVENT_STRING) " +
                        "KEY (EVENT_ID) VALUES (?, ?, ?, ?, ?, ?)");
                statement.setString(1, String.valueOf(event.getId()));
                statement.setString(2, event.getName());
                statement.setString(3, event.getEventTriggeredByUser());
                statement.setString(4, event.getState().getName());
                statement.setString(5, event.getQueueType() == null ? null : event.getQueueType().getName());
                statement.setString(6, event.writeEventParametersToString());
                statement.executeUpdate();
                statement.close();
            }
            finally {
                // The connection is closed even when a statement fails. SQL errors are only
                // logged, so a failed save never undoes or stops the state change that triggered
                // it.
                connection.close();
            }
        }
        catch (SQLException e) {
            debugLogger.error("Event " + event.toDisplayString() + " could not be saved.", e);
        }
    }

    /**
     * @return the event as last saved, null when unknown
     */
    public GatewayEvent findEventById(Uuid id) throws SQLException {
        Connection connection = PersistanceManager.getInstance().getConnection();
        try {
            PreparedStatement statement = connection.prepareStatement("SELECT EVENT_STRING FROM GATEWAY_EVENT WHERE EVENT_ID = ?");
            statement.setString(1, id.toString());
            ResultSet result = statement.executeQuery();
            GatewayEvent event = null;
            if (result.next()) {
                event = new GatewayEvent();
                // An unknown id gives null rather than an exception. Unlike in saveEvent, SQL
                // errors here propagate to the caller.
                event.readEventParametersFromString(result.getString(1));
            }
            statement.close();
            return event;
        }
        finally {
            connection.close();
        }
    }
}
