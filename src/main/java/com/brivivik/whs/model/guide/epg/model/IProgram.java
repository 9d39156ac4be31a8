package com.brivivik.whs.model.guide.epg.model;

import com.brivivik.whs.model.guide.protocols.IProgramBase;

/**
 * A program of the guide, with its content advisories.
 */
public interface IProgram extends IProgramBase {

	/**
	 * The content advisory flags of a program, as the bit mask the guide data holds.
	 */
	class SAdvisoryFlags {
		private final int _value;

		public SAdvisoryFlags(int value) {
			_value = value;
		}

		public int getValue() {
			return _value;
		}
	}

	SAdvisoryFlags getAdvisories();
}
