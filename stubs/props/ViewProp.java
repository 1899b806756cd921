// Stand-in for React Native's view prop annotation (host type, imported as props.ViewProp): names
// the prop that a view manager's method sets; ViewGroupManager.updateProperty routes by it.
package props;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ViewProp {
    String name();
}
