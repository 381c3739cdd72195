// Stand-in for the Jujutsu Kaisen mod's SorcererGrade: the grades, weakest first.
package radon.jujutsu_kaisen.capability.data.sorcerer;

public enum SorcererGrade {
    GRADE_4,
    GRADE_3,
    GRADE_2,
    GRADE_1,
    SPECIAL_GRADE
}
