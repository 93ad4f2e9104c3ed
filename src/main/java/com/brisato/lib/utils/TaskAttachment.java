package com.brisato.lib.utils;

/**
 * What a task carries as its attach, so that cancelTaskByAttachment can find it.
 */
public interface TaskAttachment {
}
