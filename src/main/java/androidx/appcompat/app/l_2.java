package androidx.appcompat.app;

/** The app's activity base under its shrunk name: the served AppCompatActivity does the work. */
public class l_2 extends AppCompatActivity {
}
