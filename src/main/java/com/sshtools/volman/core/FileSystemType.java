/*
 * The ext file system kinds a volume can be formatted with.
 */
package com.sshtools.volman.core;

/**
 * Made with mkfs.&lt;lower case name&gt; and grown with resize2fs.
 */
public enum FileSystemType {
	EXT2, EXT3, EXT4
}
