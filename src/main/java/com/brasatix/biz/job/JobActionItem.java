/*
 * Holds one menu row's text, icon resource and action id, all fixed at construction and read
 * directly within the package.
 */
package com.brasatix.biz.job;

/**
 * One row of the job context menu (JobContextMenuListController): its text, its icon and the id
 * of the step the row starts (0 summary, 1 actions, 2 navigation, 3 call, 4 trip).
 */
public class JobActionItem
{
	final String title;
	final int iconResId;
	final int actionId;

	public JobActionItem(String title, int iconResId, int actionId)
	{
		this.title = title;
		this.iconResId = iconResId;
		this.actionId = actionId;
	}
}
