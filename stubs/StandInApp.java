/*
 * Stand-in for an application of an installed product, whose install tree can't be had here.
 * The launcher loads it from a tree built by the README's start (EM1 java/classes or MKMK
 * docs/javaserver): it prints its arguments and where its class was loaded from.
 */
public class StandInApp {

	public static void main(String[] args) {
		System.out.println("StandInApp arguments: " + java.util.Arrays.toString(args));
		System.out.println("StandInApp loaded from: "
				+ StandInApp.class.getProtectionDomain().getCodeSource().getLocation());
	}
}
