package jp.co.velrotra.smartedge.smartedgecommon.database.controller;

import java.sql.Statement;

/**
 * Battery status table access, built on the statement that SBCommand hands it.
 */
public class BatteryStatusTableController {

	private final Statement stmt;

	public BatteryStatusTableController(Statement stmt) {
		this.stmt = stmt;
	}
}
