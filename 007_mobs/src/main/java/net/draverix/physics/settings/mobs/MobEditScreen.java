package net.draverix.physics.settings.mobs;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.draverix.config.ConfigMobs;
import net.draverix.physics.vines.AdjustableUtil;
import net.minecraft.client.Option;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.OptionsSubScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.world.entity.EntityType;

public class MobEditScreen extends OptionsSubScreen {
	
	private OptionsList list;
	private String mob;
	private MobSetting setting;
	
	public MobEditScreen(Screen parent, Options options, String mob) {
		super(parent, options, new TextComponent("Edit Mob " + mob));
		this.mob = mob;
		// The editor works on a copy, so changes reach ConfigMobs only when the second button
		// stores it.
		this.setting = ConfigMobs.getMobSetting(EntityType.m_20632_(mob).get()).copy();
	}
	
	@Override
	protected void m_7856_() {
		// Leaving here drops the copy, and the stored setting stays as it was.
		this.m_142416_(new Button(this.f_96543_ / 2 - 105, this.f_96544_ - 27, 100, 20, CommonComponents.f_130656_, (button) -> {
			this.f_96541_.m_91152_(this.f_96281_);
		}));
		this.m_142416_(new Button(this.f_96543_ / 2 + 5, this.f_96544_ - 27, 100, 20, CommonComponents.f_130655_, (button) -> {
			this.f_96541_.m_91152_(this.f_96281_);
			// Replaces any earlier entry for this mob id, and save then writes the config.
			ConfigMobs.customizedMobs.put(mob, setting);
			ConfigMobs.save();
		}));
		this.list = new OptionsList(this.f_96541_, this.f_96543_, this.f_96544_, 32, this.f_96544_ - 32, 25);
		this.f_96540_.add(list);
		// The generated options are bound to the copy, not to the stored setting.
		List<Option> options = AdjustableUtil.generateOptions(this, setting);
		this.list.m_94476_(options.toArray(new Option[options.size()]));
	}
	
	@Override
	public void m_6305_(PoseStack matrices, int mouseX, int mouseY, float delta) {
		this.m_7333_(matrices);
		// The list is drawn after the background and before super, so the buttons appear over it.
		this.list.m_6305_(matrices, mouseX, mouseY, delta);
		super.m_6305_(matrices, mouseX, mouseY, delta);
		this.m_93215_(matrices, this.f_96547_, this.f_96539_, this.f_96543_ / 2, 15, 16777215);
	}

}
