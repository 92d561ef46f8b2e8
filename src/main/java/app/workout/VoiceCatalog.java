/*
 * Fixed list of 21 built-in metronome sounds plus a lookup by key that falls back to a default
 * entry. Each SoundSpec is built from three strings, the first of which is its key.
 */
package app.workout;

import java.util.Iterator;
import java.util.List;

/** Built-in metronome sound catalogue. */
public final class VoiceCatalog {
  private VoiceCatalog(){}

  /** The first entry is the default. */
  public static final List<SoundSpec> VOICES = D3.m_2.R(new SoundSpec[] {
           new SoundSpec("0468", "经典机械", "metro_0468"),
           new SoundSpec("0577", "经典电子", "metro_0577"),
           new SoundSpec("0466", "木鱼", "metro_0466"),
           new SoundSpec("1488", "鼓棒", "metro_1488"),
           new SoundSpec("1489", "鼓棒·重", "metro_1489"),
           new SoundSpec("1969", "鼓棒·三", "metro_1969"),
           new SoundSpec("1970", "鼓棒·四", "metro_1970"),
           new SoundSpec("0292", "清铃", "metro_0292"),
           new SoundSpec("0293", "清铃·二", "metro_0293"),
           new SoundSpec("0294", "清铃·三", "metro_0294"),
           new SoundSpec("1102", "单车铃", "metro_1102"),
           new SoundSpec("0275", "车铃·短", "metro_0275"),
           new SoundSpec("1631", "微波叮", "metro_1631"),
           new SoundSpec("0040", "风铃", "metro_0040"),
           new SoundSpec("2086", "风铃·二", "metro_2086"),
           new SoundSpec("3360", "钟摆铃", "metro_3360"),
           new SoundSpec("0479", "台铃", "metro_0479"),
           new SoundSpec("2531", "台铃·二", "metro_2531"),
           new SoundSpec("1011", "场记板", "metro_1011"),
           new SoundSpec("0597", "拍击", "metro_0597"),
           new SoundSpec("1038", "弹舌", "metro_1038")
  });

  /**
   * Static fields initialise in textual order, so this must stay below VOICES, which it reads.
   */
  public static final String DEFAULT_ID = ((SoundSpec) D3.l_2.c0(VOICES)).key;

  /** Resolves an id, falling back to the first entry when none matches. */
  public static SoundSpec findVoice(String id) {
    // Linear search for the first entry whose key equals id exactly, including case; with
    // duplicate keys, the earlier entry wins.
    List<SoundSpec> list = VOICES;
    Object found = null;
    for (Iterator iterator = ((Iterable) list).iterator(); iterator.hasNext();) {
      Object element = iterator.next();
      // Calling equals on the stored key means a null id matches nothing instead of throwing.
      if (((SoundSpec) element).key.equals(id)) {
        found = element;
        break;
      }
    }
    SoundSpec voice = (SoundSpec) found;
    // An unknown or null id, e.g. 9999, returns the same entry DEFAULT_ID is taken from.
    return voice != null ? voice : (SoundSpec) D3.l_2.c0(list);
  }

}
