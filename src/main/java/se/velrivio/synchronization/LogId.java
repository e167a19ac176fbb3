/*
 * Identifiers for log entries. The constants carry no data, so only their names and declaration
 * order matter; reordering them changes their ordinal() values.
 */
package se.velrivio.synchronization;

enum LogId {
	SYNC_E_1,
	SYNC_D_2,
	SYNC_COM_E_1,
	SYNC_COM_D_1,
	SYNC_COM_D_2,
	SYNC_SM_E_1,
	SYNC_SM_E_2,
	SYNC_EU_E_1,
	SYNC_EU_E_2,
	SYNC_PULL_D_1,
	SYNC_PULL_D_2,
	SYNC_PULL_D_3,
	SYNC_PULL_D_4,
	SYNC_PULL_D_5,
	SYNC_PULL_D_6,
	SYNC_PULL_D_9,
	SYNC_PULL_D_10,
	SYNC_PULL_E_1,
	SYNC_PULL_E_2,
	SYNC_PUSH_D_1,
	SYNC_PUSH_D_2,
	SYNC_PUSH_D_3,
	SYNC_PUSH_D_4,
	SYNC_PUSH_D_5,
	SYNC_PUSH_D_6,
	SYNC_PUSH_E_1,
	SYNC_PUSH_E_2,
	SYNC_PUSH_E_3,
	SYNC_PUSH_E_4
}
