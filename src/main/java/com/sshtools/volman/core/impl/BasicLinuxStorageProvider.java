/*
 * Lists whole block devices by running lsblk and turns each output row into a volume group holding
 * the device name and its size in bytes. Each group reports no volumes, so its free space equals
 * its size, and its path is the name under /dev.
 */
package com.sshtools.volman.core.impl;

import com.sshtools.sequins.Progress;
import com.sshtools.volman.core.StorageProvider;
import com.sshtools.volman.core.UndoableResult;
import com.sshtools.volman.core.Volume;
import com.sshtools.volman.core.VolumeGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BasicLinuxStorageProvider implements StorageProvider {

	@Override
	public List<VolumeGroup> getVolumeGroups() throws IOException {
		// -d leaves out partitions, -r prints space-separated raw rows and -b gives sizes in
		// bytes.
		var p = new ProcessBuilder("lsblk", "-adrb").
					redirectError(ProcessBuilder.Redirect.INHERIT).
					start();
		
		var l = new ArrayList<VolumeGroup>();
		try(var in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
			/* Skip the header line */
			in.readLine();
			var line = "";
			while((line = in.readLine())!=null) {
				// The size in bytes is the fourth column, so the row "sda 8:0 0 512110190592 0
				// disk" gives sda with 512110190592.
				var arr = line.split("\\s+");
				l.add(new BasicLinuxBlockDevice(arr[0], Long.parseLong(arr[3])));				
			}	
		}
			
		return Collections.unmodifiableList(l);
	}
	
	class BasicLinuxBlockDevice implements VolumeGroup {
		private String name;
		private long size;
		
		BasicLinuxBlockDevice(String name, long size) {
			this.name = name;
			this.size = size;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public long getSize() {
			return size;
		}

		@Override
		public List<Volume> getVolumes() {
			return Collections.emptyList();
		}

		@Override
		public Path getPath() {
			return Paths.get("/dev", name);
		}

		@Override
		public long getFree() {
			var t = getSize();
			for(var v : getVolumes())
				t -= v.getSize();
			// The floor at zero keeps volumes larger than the device from giving negative free
			// space.
			return Math.max(0, t);
		}

		@Override
		public UndoableResult<Volume> createVolume(long size, String name, Progress progress) throws IOException {
			throw new UnsupportedOperationException("TODO");
		}	
		
	}

}
