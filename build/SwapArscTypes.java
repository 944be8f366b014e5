// Swaps resource type ids 0x01 and 0x0a in the resources.arsc of an aapt package (.ap_).
// R.java has anim at 0x7f01, but aapt v1 takes only attr at type 0x01 ("First type is not attr!"),
// so res/values/public.xml pins anim at 0x0a and this step moves it to 0x01 afterwards: it swaps
// the two names in the package's type string pool and the id byte of each typeSpec/type chunk.
// No resource value refers to an anim id, so nothing else changes. Run on a fresh package only
// (a second run swaps back). Usage: java build/SwapArscTypes.java target/pelmevio.ap_
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public class SwapArscTypes {
	static final int A = 0x01, B = 0x0a;

	public static void main(String[] args) throws Exception {
		try (FileSystem zip = FileSystems.newFileSystem(Path.of(args[0]))) {
			Path arsc = zip.getPath("resources.arsc");
			ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(arsc)).order(ByteOrder.LITTLE_ENDIAN);
			int pool = b.getShort(2) & 0xffff;                 // after the table header: global string pool
			int pkg = pool + b.getInt(pool + 4);               // then the (only) package chunk
			int types = pkg + b.getInt(pkg + 268);             // its typeStrings offset (after id and name)
			int offsets = types + (b.getShort(types + 2) & 0xffff);
			int a = b.getInt(offsets + 4 * (A - 1));           // name of type id n is string n-1
			b.putInt(offsets + 4 * (A - 1), b.getInt(offsets + 4 * (B - 1)));
			b.putInt(offsets + 4 * (B - 1), a);
			int end = pkg + b.getInt(pkg + 4);
			for (int c = pkg + (b.getShort(pkg + 2) & 0xffff); c < end; c += b.getInt(c + 4)) {
				int chunk = b.getShort(c) & 0xffff, id = b.get(c + 8);
				if ((chunk == 0x0201 || chunk == 0x0202) && (id == A || id == B)) {   // type, typeSpec
					b.put(c + 8, (byte) (id == A ? B : A));
				}
			}
			Files.write(arsc, b.array());
		}
	}
}
