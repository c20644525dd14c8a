/*
 * Holds one job, a title and an organization that both start as empty strings plus a primary flag,
 * and defines equality on title and organization only.
 */
package com.elrito.bean;

import com.elrito.util.CBUtil;

import java.io.Serializable;

public class CBContactJobBean implements Serializable {

	public String title = "";

	public String organization = "";

	public boolean isPrimary;

	@Override
	public boolean equals(Object obj) {

		if (obj == null) {

			return false;
		}
		if (obj == this) {

			return true;
		}
		if (!(obj instanceof CBContactJobBean)) {

			return false;
		} else {

			CBContactJobBean other = (CBContactJobBean) obj;

			// Two titles that CBUtil.isEmpty judges empty count as equal, and otherwise titles
			// must match exactly; organization is compared the same way, and isPrimary is never
			// compared.
			if (CBUtil.isEmpty(this.title)) {

				if (!CBUtil.isEmpty(other.title)) {

					return false;
				}
			} else if (!this.title.equals(other.title)) {

				return false;
			}

			if (CBUtil.isEmpty(this.organization)) {

				if (!CBUtil.isEmpty(other.organization)) {

					return false;
				}
			} else if (!this.organization.equals(other.organization)) {

				return false;
			}

			return true;
		}
	}
}
