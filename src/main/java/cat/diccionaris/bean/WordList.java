/*
 * A named list of strings that adds nothing to ArrayList's behaviour.
 */
package cat.diccionaris.bean;

import java.util.ArrayList;

public class WordList extends ArrayList<String>{

}
