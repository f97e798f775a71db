/** Integer trigonometry in whole degrees, results scaled by 1024, plus small integer helpers. */
final class Trig {
	/** sin of 0..90 degrees, times 1024, rounded. */
	private static final short[] SIN = {
		0, 18, 36, 54, 71, 89, 107, 125, 143, 160,
		178, 195, 213, 230, 248, 265, 282, 299, 316, 333,
		350, 367, 384, 400, 416, 433, 449, 465, 481, 496,
		512, 527, 543, 558, 573, 587, 602, 616, 630, 644,
		658, 672, 685, 698, 711, 724, 737, 749, 761, 773,
		784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
		887, 896, 904, 912, 920, 928, 935, 943, 949, 956,
		962, 968, 974, 979, 984, 989, 994, 998, 1002, 1005,
		1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023, 1024,
		1024
	};

	private Trig() {
	}

	/** sin(degrees) * 1024, for any angle. */
	static int sin(int degrees) {
		int a = ((degrees % 360) + 360) % 360;
		if (a <= 90) {
			return SIN[a];
		}
		if (a <= 180) {
			return SIN[180 - a];
		}
		if (a <= 270) {
			return -SIN[a - 180];
		}
		return -SIN[360 - a];
	}

	/** cos(degrees) * 1024, for any angle. */
	static int cos(int degrees) {
		return sin(degrees % 360 + 90);
	}

	/** tan(degrees) * 1024; a large value with the sign of sin where cos is 0. */
	static int tan(int degrees) {
		int c = cos(degrees);
		int s = sin(degrees);
		if (c == 0) {
			return s < 0 ? -(Integer.MAX_VALUE / 1024) : Integer.MAX_VALUE / 1024;
		}
		return s * 1024 / c;
	}

	/** Floor of the square root of n; 0 when n <= 0. */
	static int sqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		int root = 0;
		int bit = 1 << 30;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return root;
	}

	/** n * n. */
	static int square(int n) {
		return n * n;
	}

	/** Sum of the lengths of a[from] up to, not including, a[to]. */
	static int totalLength(String[] a, int from, int to) {
		int total = 0;
		for (int i = from; i < to; i++) {
			total += a[i].length();
		}
		return total;
	}
}
