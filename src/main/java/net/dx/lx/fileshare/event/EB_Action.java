package net.dx.lx.fileshare.event;

/**
 * Actions of the transfer broadcasts. FileIconHelper.sendActionBroadcast puts one in an extra keyed
 * by this class's simple name, which is also the broadcast's action.
 */
public enum EB_Action {
	/** Whether an upload is running changed; the first extra is "true" or "false". */
	Update_Ui_Has_Downloading,
	/** The download list was emptied (local user offline). */
	Clear_Dl,
	/** The upload list was emptied (local user offline). */
	Clear_Ul,
	/** A file type list is to be reloaded. */
	Update_File_Type_List,
	/** The first load of a file type list has found its files. */
	Update_File_Type_Had_Found
}
