/*
 * Answers to an existing destination file; the values ending in _all stop further prompts.
 */
package app.filetask;

public enum ConflictPolicy {
    overwrite,
    skip,
    overwrite_all,
    skip_all,
    cancel
}
