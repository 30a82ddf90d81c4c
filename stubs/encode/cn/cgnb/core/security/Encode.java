package cn.cgnb.core.security;

/**
 * Stand-in for the bank's security library class of the same name, which can't be had: encodes a
 * card password together with the card number as an ISO 9564 format-0 PIN block (16 uppercase hex
 * chars). The stub server in stubs/server decodes it with the card number.
 */
public class Encode {

	/**
	 * PIN field "0" + length + password padded with F to 16 nibbles, XOR the PAN field "0000" + the
	 * 12 rightmost digits of the card number without its check digit.
	 */
	public static String encodePlainPass(String cardNo, String password) {
		StringBuilder v_pin = new StringBuilder("0").append(Integer.toHexString(password.length())).append(password);
		while (v_pin.length() < 16)
			v_pin.append('F');
		String v_pan = "0000000000000" + cardNo;
		v_pan = "0000" + v_pan.substring(v_pan.length() - 13, v_pan.length() - 1);
		StringBuilder v_block = new StringBuilder();
		for (int i = 0; i < 16; i++)
			v_block.append(Integer.toHexString(Character.digit(v_pin.charAt(i), 16) ^ Character.digit(v_pan.charAt(i), 16)));
		return v_block.toString().toUpperCase();
	}
}
